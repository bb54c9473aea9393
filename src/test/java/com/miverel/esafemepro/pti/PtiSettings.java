package com.miverel.esafemepro.pti;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Path;

/** Settings files for the tests: a sample of stubs/server/settings with some elements set ("fall/algo/enable=1"). */
final class PtiSettings {

    private PtiSettings() {
    }

    static Path sample(String name, String... pathValues) throws Exception {
        Document document = new SAXBuilder().build(new File("stubs/server/settings/" + name));
        for (String pathValue : pathValues) {
            String[] path = pathValue.substring(0, pathValue.indexOf('=')).split("/");
            Element element = document.getRootElement();
            for (String child : path) {
                if (element.getChild(child) == null) {
                    element.addContent(new Element(child));
                }
                element = element.getChild(child);
            }
            element.setText(pathValue.substring(pathValue.indexOf('=') + 1));
        }
        File file = File.createTempFile(name.replace(".xml", "-"), ".xml");
        file.deleteOnExit();
        try (Writer writer = new FileWriter(file)) {
            new XMLOutputter().output(document, writer);
        }
        return file.toPath();
    }

    /** Scales for the 2020 or 2021 algorithm: each of its arrays holds ten times the value given here. */
    static Path scales(String algo) throws Exception {
        String[] arrays = {"samplesBuffer=100", "fallDetectionTimeout=2500", "freeFallThreshold=5", "freeFallMaxDuration=220",
                "freeFallMinDuration=10", "minDelayBeforeCheckRotation=0", "pscalarThreshold=19", "pscalarTimeout=1000",
                "pscalarInterval=99", "maxDelayForCheckLevel=700", "maxDiffThreshold=20", "maxDynDiffThreshold=10",
                "sumThreshold=380", "immobilityThreshold=5", "immobilityMinDuration=100"};
        Element root = new Element("scales");
        root.addContent(new Element("algoFall").setText(algo.replace("algoFall", "")));
        Element algoElement = new Element(algo);
        for (String array : arrays) {
            Element element = new Element(array.substring(0, array.indexOf('=')));
            for (int i = 0; i < 10; i++) {
                element.addContent(new Element("v").setText(array.substring(array.indexOf('=') + 1)));
            }
            algoElement.addContent(element);
        }
        root.addContent(algoElement);
        File file = File.createTempFile("scales-", ".xml");
        file.deleteOnExit();
        try (Writer writer = new FileWriter(file)) {
            new XMLOutputter().output(new Document(root), writer);
        }
        return file.toPath();
    }
}
