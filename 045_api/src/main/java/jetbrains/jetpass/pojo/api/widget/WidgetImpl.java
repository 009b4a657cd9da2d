/*
 * Plain mutable holder for a widget's data: its key, three separate version strings, archive id,
 * manifest, owner, disabled and repository flags, icon URL, and lists of application names,
 * accessible services and capabilities. Each setter stores its argument as is, and each getter
 * returns it unchanged. Nothing here compares versions, checks the manifest or fills defaults.
 * Every field stays null until it is set.
 */
package jetbrains.jetpass.pojo.api.widget;

import java.util.List;

import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.widget.Widget;
import jetbrains.jetpass.pojo.api.IdItemImpl;

public class WidgetImpl extends IdItemImpl implements Widget {
  private String myKey;
  /**
   * The version, installed version and latest version are independent strings, and nothing in this
   * class keeps them consistent.
   */
  private String myVersion;
  private String myInstalledVersion;
  private String myLatestVersion;
  private String myArchiveId;
  /**
   * Both Boolean flags can be null, as well as true or false, so callers that unbox them into a
   * boolean must handle null first.
   */
  private Boolean myInstalledFromRepository;
  private String myManifest;
  private User myOwner;
  private Boolean myDisabled;
  /**
   * Each list is kept as the same object the caller passed in, so later changes made through that
   * reference show up here.
   */
  private List<String> myApplicationNames;
  private List<Service> myAccessibleServices;
  private List<String> myCapabilities;
  private String myRepositoryIconUrl;

  public String getKey() {
    return myKey;
  }

  public void setKey(String value) {
    myKey = value;
  }

  public String getVersion() {
    return myVersion;
  }

  public void setVersion(String value) {
    myVersion = value;
  }

  public String getInstalledVersion() {
    return myInstalledVersion;
  }

  public void setInstalledVersion(String value) {
    myInstalledVersion = value;
  }

  public String getLatestVersion() {
    return myLatestVersion;
  }

  public void setLatestVersion(String value) {
    myLatestVersion = value;
  }

  public Boolean isInstalledFromRepository() {
    return myInstalledFromRepository;
  }

  public void setInstalledFromRepository(Boolean value) {
    myInstalledFromRepository = value;
  }

  public String getArchiveId() {
    return myArchiveId;
  }

  public void setArchiveId(String value) {
    myArchiveId = value;
  }

  public String getManifest() {
    return myManifest;
  }

  public void setManifest(String value) {
    myManifest = value;
  }

  public User getOwner() {
    return myOwner;
  }

  public void setOwner(User value) {
    myOwner = value;
  }

  public Boolean isDisabled() {
    return myDisabled;
  }

  public void setDisabled(Boolean value) {
    myDisabled = value;
  }

  @Override
  public List<String> getApplicationNames() {
    return myApplicationNames;
  }

  public void setApplicationNames(List<String> value) {
    myApplicationNames = value;
  }

  /**
   * The return type allows any subtype of Service, while the setter only takes a List<Service>, so
   * anything stored here is a List<Service>.
   */
  @Override
  public List<? extends Service> getAccessibleServices() {
    return myAccessibleServices;
  }

  public void setAccessibleServices(List<Service> value) {
    myAccessibleServices = value;
  }

  @Override
  public List<String> getCapabilities() {
    return myCapabilities;
  }

  public void setCapabilities(List<String> value) {
    myCapabilities = value;
  }

  public String getRepositoryIconUrl() {
    return myRepositoryIconUrl;
  }

  /**
   * The parameter name differs from the field's name, but it is stored straight into the
   * repository icon URL field.
   */
  public void setRepositoryIconUrl(String myIconUrl) {
    this.myRepositoryIconUrl = myIconUrl;
  }
}
