// Stand-in for ObjectBox on machines with no native library (Arm); x86 builds use the real io.objectbox artifacts.
package io.objectbox;

/** Only a type here: the stand-in keeps no transactions, each box call stands alone. */
public class Transaction {
}
