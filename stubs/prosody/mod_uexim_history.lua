-- Stand-in for the plug-in's IM server's one-to-one history (the server can't be had): answers the plug-in's history
-- query <query xmlns="uexim:chat:history"><history from to forward maxstanzas/></query> with the newest messages of
-- that conversation before "forward", oldest first, from the archive that prosody's mod_mam keeps.
local st = require "util.stanza";
local jid = require "util.jid";
local datetime = require "util.datetime";

local archive = module:open_store("archive", "archive");

module:hook("iq-get/host/uexim:chat:history:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local history = stanza.tags[1]:get_child("history");
	if not history or not origin.username then
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
		return true;
	end
	local items, err = archive:find(origin.username, {
		with = jid.bare(history.attr.to);
		["end"] = datetime.parse(history.attr.forward);
		limit = tonumber(history.attr.maxstanzas) or 10;
		reverse = true;
	});
	if not items then
		origin.send(st.error_reply(stanza, "wait", "internal-server-error", err));
		return true;
	end
	local found = {};
	for _, item in items do
		table.insert(found, 1, item);
	end
	local reply = st.reply(stanza):tag("query", { xmlns = "uexim:chat:history" });
	for _, item in ipairs(found) do
		reply:tag("item", { from = item.attr.from, to = item.attr.to }):text_tag("body", item:get_child_text("body")):up();
	end
	origin.send(reply);
	return true;
end);
