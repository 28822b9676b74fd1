-- Stand-in for the room settings and room history of the plug-in's IM server (the server can't be had): the room configuration form
-- also offers the fields that the plug-in answers when it creates a room; prosody keeps rooms as it does anyway
-- (logging, presence filtering and delivery are that server's features and change nothing here).
local fields = {
	{ name = "muc#roomconfig_passwordprotectedroom", type = "boolean", label = "Password protected", value = false };
	{ name = "muc#roomconfig_enablelogging", type = "boolean", label = "Log the room", value = false };
	{ name = "muc#maxhistoryfetch", type = "text-single", label = "History to fetch", value = "20" };
	{ name = "tigase#presence_filtering", type = "boolean", label = "Filter presences", value = false };
	{ name = "tigase#presence_filtered_affiliations", type = "list-multi", label = "Filtered affiliations",
		options = { "owner", "admin", "member", "none", "outcast" }, value = {} };
	{ name = "tigase#presence_delivery_logic", type = "list-multi", label = "Presence delivery",
		options = { "PREFERE_PRIORITY", "PREFERE_LAST" }, value = { "PREFERE_PRIORITY" } };
};

module:hook("muc-config-form", function(event)
	for _, field in ipairs(fields) do
		table.insert(event.form, field);
	end
end, -100);

-- The room's history as the plug-in asks for it (<query xmlns="uexim:muc:history"><history forward maxstanzas/></query>):
-- the newest messages before "forward", oldest first, from the room log that mod_muc_mam keeps.
local st = require "util.stanza";
local jid = require "util.jid";
local datetime = require "util.datetime";
local log = module:open_store("muc_log", "archive");

module:hook("iq-get/bare/uexim:muc:history:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local history = stanza.tags[1]:get_child("history");
	local items = history and log:find(jid.node(stanza.attr.to), {
		with = "message<groupchat";
		["end"] = datetime.parse(history.attr.forward);
		limit = tonumber(history.attr.maxstanzas) or 10;
		reverse = true;
	});
	if not items then
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
		return true;
	end
	local found = {};
	for _, item in items do
		table.insert(found, 1, item);
	end
	local reply = st.reply(stanza):tag("query", { xmlns = "uexim:muc:history" });
	for _, item in ipairs(found) do
		local nick = jid.resource(item.attr.from);
		reply:tag("item", { from = nick and (nick .. "@" .. module.host) or item.attr.from })
			:text_tag("body", item:get_child_text("body")):up();
	end
	origin.send(reply);
	return true;
end);
