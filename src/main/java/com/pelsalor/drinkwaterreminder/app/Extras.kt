package com.pelsalor.drinkwaterreminder.app

/**
 * Log tag used by the ad classes.
 */
const val TAGG = "bla"
