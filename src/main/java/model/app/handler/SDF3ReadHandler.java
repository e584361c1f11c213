/*
 * Parses the first sdf element of an SDF3 file into an SDFGraph. Actors are read first, so
 * channels can look up their ends by actor name and their rates by port key. Execution times are
 * then attached from actorProperties, and the SDFGraph constructor computes the repetition counts.
 */
package model.app.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.app.Actor;
import model.app.Channel;
import model.app.SDFGraph;

import org.w3c.dom.Element;

/**
 * Reads one SDF3 file: actors with their dp and is attributes, port rates, channels with their
 * initial tokens, and execution times per pool from the actor properties.
 */
public class SDF3ReadHandler {

	public SDFGraph makeSDFGraph(String path) {
		Element sdf = XmlReader.elements(XmlReader.read(path), "sdf").get(0);

		Map<String, Actor> actors = new HashMap<>();
		Map<String, Integer> rates = new HashMap<>();
		List<Actor> actorList = new ArrayList<>();
		for (Element a : XmlReader.elements(sdf, "actor")) {
			Actor actor = new Actor(a.getAttribute("name"), XmlReader.intAttribute(a, "dp", 1),
					Boolean.parseBoolean(a.getAttribute("is")));
			actors.put(actor.getActorName(), actor);
			actorList.add(actor);
			for (Element port : XmlReader.elements(a, "port")) {
				// Rates are keyed as actor.port, so ports of different actors with the same name
				// stay apart; a port without a rate counts as 1.
				rates.put(actor.getActorName() + "." + port.getAttribute("name"), XmlReader.intAttribute(port, "rate", 1));
			}
		}

		List<Channel> channelList = new ArrayList<>();
		for (Element c : XmlReader.elements(sdf, "channel")) {
			String src = c.getAttribute("srcActor");
			String dst = c.getAttribute("dstActor");
			channelList.add(new Channel(actors.get(src), actors.get(dst), rates.get(src + "." + c.getAttribute("srcPort")),
					rates.get(dst + "." + c.getAttribute("dstPort")), XmlReader.intAttribute(c, "initialTokens", 0)));
		}

		// actorProperties are searched over the whole document, not only under the sdf element.
		for (Element properties : XmlReader.elements(sdf.getOwnerDocument().getDocumentElement(), "actorProperties")) {
			Actor actor = actors.get(properties.getAttribute("actor"));
			for (Element processor : XmlReader.elements(properties, "processor")) {
				int time = XmlReader.intAttribute(XmlReader.elements(processor, "executionTime").get(0), "time", 0);
				actor.setExecTime(processor.getAttribute("type"), time);
				// The processor marked default also sets the time used for pools that have no
				// entry of their own.
				if (Boolean.parseBoolean(processor.getAttribute("default"))) {
					actor.setDefaultExecTime(time);
				}
			}
		}
		return new SDFGraph(sdf.getAttribute("name"), actorList, channelList);
	}
}
