-- Stand-in for the IM server's send receipt (the plug-in's server can't be had): a one-to-one chat message with an id
-- that a client sends is answered to that client with an empty headline message of the same id once the server took it.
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
