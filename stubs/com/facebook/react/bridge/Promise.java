// Stand-in for React Native's Promise: how a module answers a JS call.
package com.facebook.react.bridge;

/**
 * Only these two calls exist here; React Native's Promise also has reject overloads that take a
 * message or no code.
 */
public interface Promise {
  void resolve(Object value);

  void reject(String code, Throwable throwable);
}
