/*
 * Declares an empty public class with no constructor parameters or members.
 */
package org.koin.ksp.generated

public class KoinDefComVallaNixDataChunksDB
