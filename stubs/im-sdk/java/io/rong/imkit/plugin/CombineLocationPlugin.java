// Stand-in for the IM SDK's UI kit location plug-in of private and group chats (which would also offer live sharing): sends the last known position.
package io.rong.imkit.plugin;

public class CombineLocationPlugin extends DefaultLocationPlugin {
}
