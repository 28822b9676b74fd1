-- Stand-in for what the plug-in's IM server does for its clients (the server can't be had):
-- 1. a one-to-one chat message with an id that a client sends is answered to that client with an empty headline
--    message of the same id once the server took it (the plug-in waits for that receipt);
-- 2. in a room presence to one's self, "self" (110) comes before the other statuses (201 created, 307 kicked ...),
--    since the plug-in's XMPP library reads only the last status of a presence.
local st = require "util.stanza";

local function ack(event)
	local origin, stanza = event.origin, event.stanza;
	if origin.type == "c2s" and stanza.attr.type == "chat" and stanza.attr.id and stanza:get_child("body") then
		origin.send(st.message({ to = origin.full_jid, from = module.host, id = stanza.attr.id, type = "headline" }));
	end
end

module:hook("pre-message/bare", ack, -1);
module:hook("pre-message/full", ack, -1);
module:hook("pre-message/host", ack, -1);

module:hook("presence/full", function(event)
	local x = event.stanza:get_child("x", "http://jabber.org/protocol/muc#user");
	if x then
		local codes, self = {}, false;
		x:maptags(function(tag)
			if tag.name ~= "status" then
				return tag;
			elseif tag.attr.code == "110" then
				self = true;
			else
				table.insert(codes, tag.attr.code);
			end
			return nil;
		end);
		if self then
			x:tag("status", { code = "110" }):up();
		end
		for _, code in ipairs(codes) do
			x:tag("status", { code = code }):up();
		end
	end
end, 10);
