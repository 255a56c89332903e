package com.welromex.schema;

/**
 * A common marker interface for the different types of term that can appear in a Particle.
 */
public interface Term {
}
