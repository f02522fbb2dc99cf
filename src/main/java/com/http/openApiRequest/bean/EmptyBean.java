/*
 * Has no fields or methods, so an instance carries no state.
 */
package com.http.openApiRequest.bean;

public class EmptyBean {
}
