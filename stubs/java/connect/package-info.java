/* Stand-in for a Coverity Connect server: its data file maps to the fields of the classes here. */
@XmlAccessorType(XmlAccessType.FIELD)
package connect;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
