package g.base;

/**
 * Stand-in for the network library's request info, handed to onPreRequest.
 */
public class RequestInfo {
}
