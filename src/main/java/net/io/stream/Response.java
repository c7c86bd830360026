/*
 * A response that a Transport or a Connection yields.
 */
package net.io.stream;

public interface Response {

}
