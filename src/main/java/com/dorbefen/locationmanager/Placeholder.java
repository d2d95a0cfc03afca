/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dorbefen.locationmanager;

class Placeholder {
}
