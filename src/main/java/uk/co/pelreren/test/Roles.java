/*
 * Names the security role required by the purchasing bean methods.
 */
package uk.co.pelreren.test;

public interface Roles {
    String REGISTERED = "registered";
}
