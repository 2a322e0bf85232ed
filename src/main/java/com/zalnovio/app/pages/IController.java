package com.zalnovio.app.pages;

/**
 * A page controller as its fragments know it; fragments cast it to their own controller type.
 */
public interface IController {
}
