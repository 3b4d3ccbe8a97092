/*
 * Declares TagMarker, an empty class with no members.
 */
package com.bravevo.withme.tag

class TagMarker
