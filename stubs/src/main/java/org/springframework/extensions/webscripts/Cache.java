package org.springframework.extensions.webscripts;

/**
 * Stand-in for the web script framework's response cache settings.
 */
public class Cache {
}
