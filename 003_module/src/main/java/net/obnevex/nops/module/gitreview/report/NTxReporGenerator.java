/*
 * Declares an empty public class with no fields or methods.
 */
package net.obnevex.nops.module.gitreview.report;

public class NTxReporGenerator {}
