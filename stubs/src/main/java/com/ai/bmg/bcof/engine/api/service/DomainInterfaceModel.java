package com.ai.bmg.bcof.engine.api.service;

/**
 * Stand-in for the engine's domain interface model. Nothing here reads a member of it.
 */
public class DomainInterfaceModel {
}
