/*
 * Declares an empty class whose only member is a private method that does nothing.
 */
package com.dalnero.nbiot.utils;

public class writeCsvFile {

    private void writeCsvFile() {
    }
}
