/*
 * Holds a submitted_id string and an automated flag, both public.
 */
package com.torvito.sdk.backend.model;

public class GigsCreatedResponse {

    public String submitted_id;
    public boolean automated;
}
