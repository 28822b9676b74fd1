-- Stand-in for the privacy lists of the plug-in's IM server (prosody 0.12 has none; the server can't be had): each
-- account's named lists of jabber:iq:privacy items and its active list, kept in prosody's storage; a message to the
-- account from a JID that its active list denies (for messages, or for everything) is dropped.
local st = require "util.stanza";
local jid = require "util.jid";

local xmlns = "jabber:iq:privacy";
local store = module:open_store("uexim_privacy");
local kinds = { "message", "iq", "presence-in", "presence-out" };

local function load(username)
	return store:get(username) or { lists = {} };
end

local function list_stanza(reply, name, items)
	reply:tag("list", { name = name });
	for _, item in ipairs(items) do
		reply:tag("item", { type = item.type, value = item.value, action = item.action, order = tostring(item.order) });
		for _, kind in ipairs(kinds) do
			if item[kind] then reply:tag(kind):up(); end
		end
		reply:up();
	end
	return reply:up();
end

module:hook("iq/self/" .. xmlns .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local data = load(origin.username);
	local reply = st.reply(stanza):tag("query", { xmlns = xmlns });
	if stanza.attr.type == "get" then
		local wanted = query:get_child("list");
		if wanted then
			local items = data.lists[wanted.attr.name];
			if not items then
				origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
				return true;
			end
			list_stanza(reply, wanted.attr.name, items);
		else
			if data.active then reply:tag("active", { name = data.active }):up(); end
			for name in pairs(data.lists) do reply:tag("list", { name = name }):up(); end
		end
		origin.send(reply);
		return true;
	end
	local active, list = query:get_child("active"), query:get_child("list");
	if active then
		if active.attr.name and not data.lists[active.attr.name] then
			origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
			return true;
		end
		data.active = active.attr.name;
	elseif list then
		local items = {};
		for item in list:childtags("item") do
			local entry = { type = item.attr.type, value = item.attr.value, action = item.attr.action,
				order = tonumber(item.attr.order) or 0 };
			for _, kind in ipairs(kinds) do
				entry[kind] = item:get_child(kind) ~= nil or nil;
			end
			table.insert(items, entry);
		end
		table.sort(items, function(a, b) return a.order < b.order; end);
		if #items == 0 then
			data.lists[list.attr.name] = nil;
			if data.active == list.attr.name then data.active = nil; end
		else
			data.lists[list.attr.name] = items;
		end
	end
	store:set(origin.username, data);
	origin.send(st.reply(stanza));
	return true;
end);

local function filter(event)
	local stanza = event.stanza;
	local username = jid.node(stanza.attr.to);
	local from = jid.bare(stanza.attr.from or "");
	local data = username and store:get(username);
	local items = data and data.active and data.lists[data.active];
	for _, item in ipairs(items or {}) do
		local everything = not (item.message or item.iq or item["presence-in"] or item["presence-out"]);
		if (item.message or everything) and (item.type == nil or (item.type == "jid" and jid.bare(item.value) == from)) then
			if item.action == "deny" then return true; end
			return;
		end
	end
end

module:hook("message/bare", filter, 100);
module:hook("message/full", filter, 100);
