/*
 * Carries a tag's type, title, message text and closed flag in public fields, with no behavior of
 * its own.
 */
package com.dalnero.cube.model;

public class MapTagBean {
    public String type;
    public String title;
    public String messge;
    public boolean isClose;
}
