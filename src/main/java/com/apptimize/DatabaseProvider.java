/*
 * Supplies the ComponentHost that serves as the database.
 */
package com.apptimize;

public interface DatabaseProvider {

    ComponentHost database();
}
