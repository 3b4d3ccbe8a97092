/*
 * Subclasses MeizuPushReceiver without adding or overriding anything, so all its behavior is
 * inherited.
 */
package com.bravevo.withme.push

import org.android.agoo.mezu.MeizuPushReceiver

class MeizuCustomReceiver : MeizuPushReceiver()
