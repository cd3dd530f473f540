// Stand-in for the Facebook SDK (its web sign-in can't be reached here): see GraphRequest.
package com.facebook;

public class GraphResponse {
}
