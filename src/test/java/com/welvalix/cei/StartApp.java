package com.welvalix.cei;

import android.app.Activity;

import org.junit.Test;

/** The README's start: the stand-ins run, StartingActivity is launched, and the screen it reaches is printed. */
public class StartApp extends AppSession {
    @Test
    public void start() {
        Activity reached = follow(open(StartingActivity.class));
        System.out.println("Reached " + reached.getClass().getSimpleName() + ", showing:\n" + texts(reached));
    }
}
