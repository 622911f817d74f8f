package com.dralalia.oc.emulator;

/// Used when the applet execution interrupted by the user.
/// This object indicates that the running program will stop.
public class InterruptedExecution extends Exception {};
