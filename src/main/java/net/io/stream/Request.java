/*
 * A request that a Transport chain carries and proceeds with.
 */
package net.io.stream;

public interface Request {

}
