-- Stand-in for the room settings of the plug-in's IM server (the server can't be had): the room configuration form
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
