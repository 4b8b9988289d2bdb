/*
 * Shares one ProgramModel across the app, created on the first getProgram call; reading the public
 * field directly before that call yields null.
 */
package com.zenmenex.mfp.singletones;

import com.zenmenex.mfp.model.ProgramModel;

public class ProgramSingleton {

    private static ProgramSingleton ourInstance = new ProgramSingleton();
    public ProgramModel program;

    public static ProgramSingleton getInstance() {
        return ourInstance;
    }

    private ProgramSingleton() {
    }

    public ProgramModel getProgram(){
        if (program == null) {
            program = new ProgramModel();
        }
        return program;
    }
}
