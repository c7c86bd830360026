/*
 * Supplies a Resource on request through its single provideSource method.
 */
package net.io.stream;

public interface SourceProvider {

    Resource provideSource();

}
