/*
 * Empty marker interface shared by the analog and secure reader configurations.
 */
package ua.renlalix.decoder.configs;

@SuppressWarnings("all")
public interface ReaderConfig {

}
