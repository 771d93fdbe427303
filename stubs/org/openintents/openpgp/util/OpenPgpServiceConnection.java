/*
 * Stand-in for the OpenPGP API library's connection to the provider app's
 * service, which is another program. The app only declares a field of it.
 */
package org.openintents.openpgp.util;

public class OpenPgpServiceConnection {
}
