// Stand-in for the push SDK's inbox message (the SDK is not served): one message as delivered.
package com.salesforce.marketingcloud.messages.inbox;

import java.util.Date;

public class InboxMessage {
  private final String id;
  private final String subject;
  private final Date startDateUtc;
  private final String url;
  boolean read;

  public InboxMessage(String id, String subject, Date startDateUtc, String url) {
    this.id = id;
    this.subject = subject;
    this.startDateUtc = startDateUtc;
    this.url = url;
  }

  public String id() {
    return id;
  }

  public String subject() {
    return subject;
  }

  public Date startDateUtc() {
    return startDateUtc;
  }

  public String url() {
    return url;
  }

  public boolean read() {
    return read;
  }
}
