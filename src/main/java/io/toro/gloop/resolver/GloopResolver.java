package io.toro.gloop.resolver;

/**
 * Resolves the models that other models refer to. Callers implement it and hand it in; every
 * GloopModel built while reading a schema or data file keeps it.
 */
public interface GloopResolver
{
}
