/*
 * Stand-in for a Coverity Connect server: the data that it serves, read from one XML file
 * (stubs/connect-data.xml is a sample) into the client API's own data objects.
 */
package connect;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMResult;
import javax.xml.ws.WebServiceException;

import com.coverity.ws.v9.ComponentMetricsDataObj;
import com.coverity.ws.v9.DefectInstanceDataObj;
import com.coverity.ws.v9.DefectStateDataObj;
import com.coverity.ws.v9.MergedDefectDataObj;
import com.coverity.ws.v9.ProjectDataObj;
import com.coverity.ws.v9.ProjectIdDataObj;
import com.coverity.ws.v9.ProjectMetricsDataObj;
import com.coverity.ws.v9.SnapshotInfoDataObj;
import com.coverity.ws.v9.StreamIdDataObj;

@XmlRootElement(name = "connect")
public class ConnectData {

	@XmlElement(name = "user")
	List<User> users = new ArrayList<User>();
	@XmlElement(name = "stream")
	List<Stream> streams = new ArrayList<Stream>();
	@XmlElement(name = "project")
	List<Project> projects = new ArrayList<Project>();

	/** A user of Coverity Connect, with the date-time of the last login (ISO offset date-time). */
	public static class User {
		@XmlAttribute
		String name;
		@XmlAttribute
		String lastLogin;
	}

	/** A stream and the snapshots committed to it. */
	public static class Stream {
		@XmlAttribute
		String name;
		@XmlElement(name = "snapshot")
		List<SnapshotInfoDataObj> snapshots = new ArrayList<SnapshotInfoDataObj>();
	}

	/** A project with its trend records, component metrics and merged defects. */
	public static class Project {
		ProjectDataObj info;
		@XmlElement(name = "trend")
		List<ProjectMetricsDataObj> trends = new ArrayList<ProjectMetricsDataObj>();
		@XmlElement(name = "component")
		List<ComponentMetricsDataObj> components = new ArrayList<ComponentMetricsDataObj>();
		@XmlElement(name = "defect")
		List<Defect> defects = new ArrayList<Defect>();
	}

	/** A merged defect, the streams that hold it, its triage history and its instances. */
	public static class Defect {
		MergedDefectDataObj merged;
		@XmlElement(name = "stream")
		List<StreamIdDataObj> streams = new ArrayList<StreamIdDataObj>();
		@XmlElement(name = "state")
		List<DefectStateDataObj> history = new ArrayList<DefectStateDataObj>();
		@XmlElement(name = "instance")
		List<DefectInstanceDataObj> instances = new ArrayList<DefectInstanceDataObj>();
	}

	Project project(final ProjectIdDataObj projectId) {
		for (final Project project : projects) {
			if (project.info.getId().getName().equals(projectId.getName())) {
				return project;
			}
		}
		throw new WebServiceException("No project named " + projectId.getName());
	}

	static boolean inRange(final XMLGregorianCalendar date, final XMLGregorianCalendar start, final XMLGregorianCalendar end) {
		return (start == null || date.compare(start) >= 0) && (end == null || date.compare(end) <= 0);
	}

	/** Copies a data object into the class of another API version through their common XML form. */
	@SuppressWarnings("unchecked")
	static <T> T convert(final Object from, final Class<T> to) {
		if (from == null) {
			return null;
		}
		try {
			final DOMResult xml = new DOMResult();
			final Class<Object> type = (Class<Object>) from.getClass();
			JAXBContext.newInstance(type).createMarshaller().marshal(new JAXBElement<Object>(new QName("data"), type, from), xml);
			return JAXBContext.newInstance(to).createUnmarshaller().unmarshal(xml.getNode(), to).getValue();
		} catch (JAXBException e) {
			throw new WebServiceException(e);
		}
	}

	static <T> List<T> convert(final List<?> from, final Class<T> to) {
		final List<T> list = new ArrayList<T>();
		for (final Object item : from) {
			list.add(convert(item, to));
		}
		return list;
	}
}
