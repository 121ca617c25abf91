/*
 * Empty type taken by the controls' SetValue methods; it carries no data.
 */
package com.alsabex.form.controls;

public class FormResult {
}
