/*
 * Stand-in for the Facebook SDK's com.facebook.GraphResponse: the response that comes with a
 * Graph request's answer.
 */
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
