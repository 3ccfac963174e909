/*
 * Interface adding sign-out and registration of a d3.f_2 callback object to the o2.a_2.f_2 type it
 * extends.
 */
package app.signin;

public interface InternalSignInClient extends o2.a_2.f_2
{
    void signOut();
    
    void registerCallback(final d3.f_2 callbacks);
}
