/*
 * Stand-in for the maker's framework class com.strongmvc.exception.ServiceException, which no
 * registry serves: the project only declares and catches it. Unchecked, like the callers expect.
 */
package com.strongmvc.exception;

public class ServiceException extends RuntimeException {
}
