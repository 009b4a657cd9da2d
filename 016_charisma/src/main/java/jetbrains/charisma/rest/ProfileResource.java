/*
 * Serves REST requests under /profile for the current user's settings: whether there are unseen
 * features, whether the VCS promo is shown, and the issue feed sort order. The user comes from the
 * "currentUser" bean, features come from the "featureList" bean, and profile data comes from
 * "userProfileService". Every method except hasUnseenFeatures first calls
 * IsNotGuestSecurityConstraint.check, which runs before any read or write. @Transactional wraps
 * each request in a transaction.
 */
package jetbrains.charisma.rest;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.update.Feature;
import jetbrains.charisma.smartui.update.FeatureList;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

@Path("/profile")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class ProfileResource implements Resource {
  public ProfileResource() {
  }

  @GET
  @Path("/hasUnseenFeatures")
  public boolean get_HasUnseenFeatures() {
    // This method does not call the guest check. It returns false when no user is present or the
    // user is a guest, so anonymous callers get an answer instead of an error.
    if (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent() && !(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest())) {
      return Sequence.fromIterable(((FeatureList) ServiceLocator.getBean("featureList")).getUnseenFeatures(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())).isNotEmpty();
    }
    return false;
  }

  @POST
  @Path("/allFeaturesSeen")
  public String post_AllFeaturesSeen() {
    IsNotGuestSecurityConstraint.check();
    // Each unseen feature is saved as seen for the current user, one by one. The literal "OK" is
    // then returned as the body.
    Sequence.fromIterable(((FeatureList) ServiceLocator.getBean("featureList")).getUnseenFeatures(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())).visitAll(new IVisitor<Feature>() {
      @Override
      public void visit(Feature it) {
        it.saveAsSeen(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
      }
    });
    return "OK";
  }

  @GET
  @Path("/showVcsPromo")
  public boolean get_ShowVcsPromo() {
    IsNotGuestSecurityConstraint.check();
    // The flag is read from the user's display profile.
    return ((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).isShowVcsPromo();
  }

  @POST
  @Path("/hideVcsPromo")
  @Produces("application/json")
  public Response post_HideVcsPromo() {
    IsNotGuestSecurityConstraint.check();
    ((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).setShowVcsPromo(false);
    return Response.ok().build();
  }

  @GET
  @Path("/issueFeedSettings")
  @Produces("application/json")
  public IssueFeedSettings get_IssueFeedSettings() {
    IsNotGuestSecurityConstraint.check();
    return new IssueFeedSettings(((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()));
  }

  @POST
  @Path("/issueFeedSettings")
  @Produces("application/json")
  public IssueFeedSettings post_IssueFeedSettings(IssueFeedSettings bean) {
    IsNotGuestSecurityConstraint.check();
    ((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).setFeedSortAsc(bean.getSortAsc());
    return new IssueFeedSettings(((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()));
  }
}
