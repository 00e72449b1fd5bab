package com.ixvoro.theme.model

/**
 * One theme app of the catalogue: the [name] the list shows and the [appPackage] its store page
 * opens.
 */
data class App(val name: String, val appPackage: String)
