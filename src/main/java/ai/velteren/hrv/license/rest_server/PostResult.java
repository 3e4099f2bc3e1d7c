/*
 * Mutable public fields with no constructor, so status starts at 0 and outMsg at null.
 */
package ai.velteren.hrv.license.rest_server;

/**
 * HTTP status and body text of one license server request.
 */
public class PostResult {
    public int status;
    public String outMsg;
}
