package net.dorderel.app

/** Live link state. */
enum class Link { DOWN, CONNECTING, ACTIVATING, CONNECTED, NO_ANSWER }
