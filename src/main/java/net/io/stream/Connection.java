/*
 * A cloneable connection type whose createSession call yields a Response.
 */
package net.io.stream;

public interface Connection extends Cloneable {

    Response createSession();



}
