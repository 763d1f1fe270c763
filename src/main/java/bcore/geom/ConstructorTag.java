/*
 * Empty marker type, passed as an extra argument to select package-level constructors.
 */
package bcore.geom;

class ConstructorTag {
}
