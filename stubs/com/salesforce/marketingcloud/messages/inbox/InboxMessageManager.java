// Stand-in for the push SDK's inbox message manager (the SDK is not served): holds the messages
// that the push service delivered through addMessage, and their read state.
package com.salesforce.marketingcloud.messages.inbox;

import java.util.ArrayList;
import java.util.List;

public class InboxMessageManager {
  private final List<InboxMessage> messages = new ArrayList<>();

  /** A message arrives, as the push service would deliver it. */
  public synchronized void addMessage(InboxMessage message) {
    messages.add(message);
  }

  public synchronized List<InboxMessage> getMessages() {
    return new ArrayList<>(messages);
  }

  public synchronized int getUnreadMessageCount() {
    int count = 0;
    for (InboxMessage message : messages) {
      if (!message.read) count++;
    }
    return count;
  }

  public synchronized void setMessageRead(String id) {
    for (InboxMessage message : messages) {
      if (message.id().equals(id)) message.read = true;
    }
  }
}
