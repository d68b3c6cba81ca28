package com.dralara;

/**
 * Holds the C2D_MESSAGE permission name, built on the com.dralara package name.
 */
public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.dralara.permission.C2D_MESSAGE";
    }
}
