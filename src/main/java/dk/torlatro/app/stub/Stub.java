/*
 * Empty final class with no fields or methods.
 */
package dk.torlatro.app.stub;

public final class Stub {
}
