package com.pelsalor.drinkwaterreminder.app

/**
 * Log tag of the app.
 */
const val TAGG = "bla"
