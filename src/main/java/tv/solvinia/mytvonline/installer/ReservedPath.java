/*
 * Concrete subclass of BaseReservedPath that adds no members of its own.
 */
package tv.solvinia.mytvonline.installer;

class ReservedPath extends BaseReservedPath {
}
