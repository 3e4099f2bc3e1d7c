/*
 * Contract for one stored key: create it, fetch it, test whether it exists or sits in secure
 * hardware, and delete it.
 */
package com.zallador.talsec.security;

import androidx.annotation.NonNull;

import java.security.Key;

public interface KeyOperations {

    void create() throws KeyOperationException;

    @NonNull
    Key getKey() throws KeyOperationException;

    boolean exists() throws KeyOperationException;

    boolean isHardwareBacked() throws KeyOperationException;

    void delete() throws KeyOperationException;

}
