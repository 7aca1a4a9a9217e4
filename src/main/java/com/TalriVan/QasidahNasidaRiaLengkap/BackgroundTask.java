package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * The type of the screens' cache task field. The screens only ever set that field to null.
 */
public class BackgroundTask {
}
