/*
 * Subclasses the AndroidX FileProvider unchanged, adding no members.
 */
package com.brisaro.client.Utils;

public class FileProvider extends androidx.core.content.FileProvider {
}
