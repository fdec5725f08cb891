/*
 * Stand-in for the handset's Wireless Messaging API (javax.wireless.messaging), which no package
 * registry serves. Only what the game calls.
 */
package javax.wireless.messaging;

public interface Message {
}
