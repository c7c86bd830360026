/*
 * A resource that a SourceProvider supplies.
 */
package net.io.stream;

public interface Resource {

}
